/*
 * Supplies three history pages to a ViewPager. Index 1 (PAGE_PENDING) is a FragmentActionCenter
 * and the other indexes are FragmentHistoryEventPage instances. Each page gets its index under
 * PAGE_ID_ARG and the IdListHolder listener. The constructor loads the titles from string
 * resources in page order, so a page's title index matches its position.
 */
package com.syvetra.pandaav;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.syvetra.pcop.R;
import com.syvetra.utils.App;

import java.util.ArrayList;

public class HistoryPagerAdapter extends FragmentPagerAdapter {

    public static final int PAGE_COMPLETE = 0;
    public static final int PAGE_PENDING = 1;
    public static final int PAGE_SCANS = 2;

    public static final String PAGE_ID_ARG = "FragmentHistoryPagerAdapter.pageId";

    private static String TAG = "FragmentHistoryPagerAdapter";
    /**
     * Set to 3 by loadPageTitles, matching the three titles and the PAGE_ constants 0 to 2.
     */
    private int pageCount = 0;
    private ArrayList<String> pageTitles = new ArrayList<String>();

    /**
     * getItem passes this to each new page, so pages created before setListener get null.
     */
    IdListHolder listener = null;

    public HistoryPagerAdapter(FragmentManager fm) {
        super(fm);

        loadPageTitles();
    }

    public void setListener(IdListHolder listener) {
        this.listener = listener;
    }

    private void loadPageTitles() {
        pageCount = 3;

        pageTitles.add(App.getAppContext().getString(R.string.complete_page));
        pageTitles.add(App.getAppContext().getString(R.string.pending_page));
        pageTitles.add(App.getAppContext().getString(R.string.scans_page));
    }

    @Override
    public Fragment getItem(int position) {
        NestedFragmentBugHelper nestedFragmentBugHelper;

        // Position 1 gets the action center, which takes the listener as a recent-event provider;
        // positions 0 and 2 get event pages, which take it as an issue listener.
        if (position == PAGE_PENDING) {
            nestedFragmentBugHelper = new FragmentActionCenter();
            ((FragmentActionCenter)nestedFragmentBugHelper).setRecentEventProvider(listener);
        } else {
            nestedFragmentBugHelper = new FragmentHistoryEventPage();
            ((FragmentHistoryEventPage)nestedFragmentBugHelper).setIssueListener(listener);
        }

        Bundle params = new Bundle();
        params.putInt(PAGE_ID_ARG, position);
        nestedFragmentBugHelper.setArguments(params);

        return nestedFragmentBugHelper;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Positions outside 0 to 2 are not covered by the three titles.
        String title = pageTitles.get(position);

        switch (position)
        {
            case 0:
            default:
                break;

            case 1:
                break;

            case 2:
                break;
        }

        return title;
    }

    /**
     * POSITION_NONE tells the ViewPager to remove and re-instantiate every page whenever
     * notifyDataSetChanged is called.
     */
    @Override
    public int getItemPosition(Object item) {
        // We always use this so events are updated on showing the specific tab
        return POSITION_NONE;
    }
}
