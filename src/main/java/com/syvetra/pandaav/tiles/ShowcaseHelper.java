/*
 * Builds a horizontally scrolling showcase strip. createView inflates showcase_layout, configures
 * its RecyclerView with a horizontal LinearLayoutManager and a spacing decoration, and attaches a
 * ShowcaseAdapter over the current contents. setContents therefore has to run before createView to
 * supply the first list, while refreshContents only has an effect once createView has created the
 * adapter.
 */
package com.syvetra.pandaav.tiles;

import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;

import java.util.List;

public class ShowcaseHelper {
    private static final String TAG = "ShowcaseHelper";
    View rootView = null;
    RecyclerView recyclerView = null;
    RecyclerView.LayoutManager layoutManager = null;
    public static final int DEFAULT_SPACING = 10;
    List<ShowcaseItem> contents = null;
    ShowcaseAdapter adapter = null;
    
    public void setContents(List<ShowcaseItem> stuff) {
        contents = stuff;
        Log.i(TAG, "setContents size " + (contents != null?contents.size():0));
    }

    public void refreshContents(List<ShowcaseItem> stuff) {
        if (adapter != null) {
            Log.i(TAG, "refreshContents size " + (stuff != null?stuff.size():0));
            contents = stuff;
            adapter.refreshItems(contents);
        } else {
            Log.i(TAG, "refreshContents null adapter");
        }
    }
    
    public View createView() {
        LayoutInflater inflater = (LayoutInflater) App.getAppContext().getSystemService (App.getAppContext().LAYOUT_INFLATER_SERVICE);
        View v = null;
        if (inflater != null) {
            // Inflated with no parent, so the root's layout_ attributes from the XML are not
            // applied until the caller adds the view to a container.
            v = inflater.inflate(R.layout.showcase_layout, null);
            if (v != null) {
                RecyclerView rv = (RecyclerView) v.findViewById(R.id.recycler_view);
                // If the layout has no recycler_view, the inflated view is still returned, but no
                // adapter exists and refreshContents will only log.
                if (rv != null) {
                    rootView = v;
                    recyclerView = rv;
                    recyclerView.setHasFixedSize(true);
                    layoutManager = new LinearLayoutManager(App.getAppContext(), LinearLayoutManager.HORIZONTAL, false);
                    recyclerView.setLayoutManager(layoutManager);
                    RecyclerView.ItemDecoration itemDecoration = new ShowcaseItemDecoration();
                    recyclerView.addItemDecoration(itemDecoration);
                    // No ItemCallback is passed, so the holders' weak references point at null.
                    adapter = new ShowcaseAdapter(contents, null);
                    recyclerView.setAdapter(adapter);
                }
            }
        } 
        
        return v;
    }

    public class ShowcaseItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Read once per decoration, in pixels, with the dimension's float value truncated.
         */
        private final int separatorSize = (int) App.getAppContext().getResources().getDimension(R.dimen.showcase_item_separator);
        public ShowcaseItemDecoration() {}

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int rightSide = separatorSize;
            int pending = (int) App.getAppContext().getResources().getDimension(R.dimen.showcase_pending_item_width);
            // state.getItemCount() is the adapter's count for this layout pass, so the single-item
            // case applies only when the list holds exactly one item.
            int items = state.getItemCount();
            
            // Get the view position in the adapter that is being considered for decoration
            int adapterPosition = parent.getChildPosition(view);

            // Handle case of only one item
            if (items == 1) {
                // A single item is centred: with a 1080 px wide parent and a 600 px pending width,
                // each side gets (1080 - 600) / 2 = 240.
                int val = (parent.getWidth()-pending)/2;
                outRect.left = val;
                outRect.right = val;
                outRect.top = separatorSize;
                outRect.bottom = separatorSize;
            } else {
                // All other cases just go forward
                outRect.top = separatorSize;
                outRect.bottom = separatorSize;
                // Only the first item gets a left offset, so each gap between neighbours is the
                // earlier item's right offset of one separatorSize.
                outRect.right = rightSide;
                // Add extra space for the first element left side.
                if (adapterPosition == 0) {
                    outRect.left = separatorSize;
                } 
            }
        }
        
        private float dpToPx(int dp) {
            // Multiplies by the system display density, e.g. 10 dp at density 2.0 is 20 px.
            return dp * Resources.getSystem().getDisplayMetrics().density;
        }
    }
}
