/*
 * Hosts a ViewPager of history pages from HistoryPagerAdapter, built on the child fragment
 * manager. It opens on the page named by the "page" argument. It passes itself to the adapter as
 * an IdListHolder so child pages can hand over a list of issue ids. setIds stores the ids and
 * jumps to the pending page; getIds returns them once and clears them.
 */
package com.syvetra.pandaav;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.FontManager;

import java.util.List;

public class HistoryFragment extends NestedFragmentBugHelper implements
        View.OnClickListener, ItemCallback, IdListHolder, FragmentResultCallback {

    private static final String TAG = "FragmentHistory";
    public static final String PAGE_ARG_KEY = "page";

    private FragmentResultCallback listener;

    /**
     * 0 is HistoryPagerAdapter.PAGE_COMPLETE; a missing "page" argument keeps it.
     */
    private int initialPage = 0;

    private View rootView =  null;
    private ViewPager pager = null;
    private HistoryPagerAdapter adapter = null;

    private List<Long> pendingIssueIds = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_history, container, false);

        applyStyle(App.getAppContext(), rootView);

        Bundle params = this.getArguments();

        if (null != params) {
            initialPage = params.getInt(PAGE_ARG_KEY, 0);
        }

        setupViews(rootView);

        if (MarketingAnalyticsManager.getInstance().isEnabled()) {
            Bundle analyticsParams = new Bundle();
            analyticsParams.putString(AnalyticsTracker.UserProperty.PROPERTY_FEATURE.getLabel(), "EventHistory");

            MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE, analyticsParams);
        }

        return rootView;
    }

    private void applyStyle(Context context, View  currentView)
    {
        FontManager.applyFonts(context, currentView);
    }

    private void setupViews(View fragmentView) {
        setupPager(fragmentView);
    }

    private void setupPager(View fragmentView) {

        pager = (ViewPager) fragmentView.findViewById(R.id.pager);

        // The child manager keeps the page fragments nested inside this fragment.
        FragmentManager fm = getChildFragmentManager();

        adapter = new HistoryPagerAdapter(fm);
        // The adapter must receive the listener before the pager asks it for pages, because
        // getItem hands the listener to each new page.
        adapter.setListener(this);
        pager.setAdapter(adapter);

        // rootView is assigned in onCreateView before setupViews runs, and pager is already set
        // here, so selectPage does not need its fallback lookup.
        selectPage(rootView, initialPage);
    }

    private void selectPage(View fragmentView, int page) {
        // Looks the pager up again only if it has not been bound yet.
        if (null == pager) {
            pager = (ViewPager) fragmentView.findViewById(R.id.pager);
        }

        pager.setCurrentItem(page);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemSelected(FragmentResultCallback ic) {
        listener = ic;
    }

    @Override
    public void onFragmentResult(int requestCode, Bundle params) {

    }

    @Override
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "handleOnActivityResult: Called with requestCode " + requestCode + " resultCode " + resultCode);
    }

    @Override
    public void setIds(List<Long> ids) {
        // Before onCreateView the pager is null, so the ids are only stored and the page does not
        // change.
        this.pendingIssueIds = ids;

        Log.i(TAG, "onResolveIssues");

        if (null != pager) {
            pager.setCurrentItem(HistoryPagerAdapter.PAGE_PENDING);
        }
    }

    @Override
    public List<Long> getIds() {
        // Take-once read: after setIds(ids), the first getIds returns ids and a second call
        // returns null until setIds is called again.
        List<Long> returnValue = this.pendingIssueIds;
        this.pendingIssueIds = null;

        return returnValue;
    }
}
