/*
 * Builds a two-column comparison table on a shop screen from a fixed list of features.
 * onCreateView inflates the fragment layout and applies fonts. createItems then builds the rows,
 * and populateItems inflates one row view per item and appends it to the items LinearLayout in
 * list order. Each row shows a label resolved when its ComparisonItem is created, and a false flag
 * hides that row's checkmark in the left or right column.
 */
package com.syvetra.inappg.shop;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.utils.FontManager;
import com.syvetra.utils.ProductStrings;

import java.util.ArrayList;
import java.util.List;

public class FragmentShopComparisonTable extends Fragment {

    public static final String TAG = "FragmentShopComparisonTable";

    private Context context = null;
    private Activity activity = null;
    private View rootView = null;

    /**
     * Rows from the latest onCreateView; the list is rebuilt each time the view is created, so
     * rows are not carried over between views.
     */
    List<ComparisonItem> items = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        /* Inflate the layout for this fragment */
        context = getActivity().getApplicationContext();
        activity = getActivity();

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself; attaching here as well would add it a second time.
        rootView  = inflater.inflate(
                R.layout.fragment_shop_comparison_table, container, false);

        // Runs before populateItems, so it styles only views already in the inflated layout; row
        // views added afterwards are not passed through FontManager here.
        applyStyle(context, rootView);

        // Init content
        items = createItems();
        populateItems(items, rootView);
        return rootView;
    }

    private void applyStyle(Context context, View view) {
        /* Apply the font style to the fragment */
        FontManager.applyFonts(context, view);
    }

    /**
     * List order is display order; the first flag is the left column and the second is the right.
     */
    private List<ComparisonItem> createItems() {
        Log.d(TAG, "initContent: creating data");
        List<ComparisonItem> items = new ArrayList<ComparisonItem>();
        items.add(new ComparisonItem(R.string.shop_comparison_table_antivirus, true, true));
        items.add(new ComparisonItem(R.string.shop_comparison_table_antitheft, true, true));
        items.add(new ComparisonItem(R.string.shop_comparison_table_privacy_auditor, true, true));
        items.add(new ComparisonItem(R.string.shop_comparison_table_optimization, true, true));
        // From this row on only the right column is checked; the first four rows are checked in
        // both.
        items.add(new ComparisonItem(R.string.shop_comparison_table_app_lock, false, true));
        items.add(new ComparisonItem(R.string.shop_comparison_table_thief_alert, false, true));
        items.add(new ComparisonItem(R.string.shop_comparison_table_motion_alarm, false, true));
        items.add(new ComparisonItem(R.string.shop_comparison_table_anchor_wearable, false, true));
        items.add(new ComparisonItem(R.string.shop_comparison_table_remote_alarm, false, true));
        items.add(new ComparisonItem(R.string.shop_comparison_table_photo_alert, false, true));
        items.add(new ComparisonItem(R.string.shop_comparison_table_support_pro, false, true));
        return items;
    }

    private void populateItems(List<ComparisonItem> items,View view) {
        // Instantiate layouts
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.shop_comparison_items_layout);
        // Now go over the items
        for (ComparisonItem item : items) {
            // Inflated with no parent, so the row root's layout_width and layout_height attributes
            // are dropped; the explicit parameters set next replace them.
            View itemView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.shop_comparison_item, null);
            // getDimension returns pixels for the current density as a float, and the cast
            // truncates it, e.g. 52.5 becomes 52.
            itemView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int)getResources().getDimension(R.dimen.shop_comparison_item_height)));

            // Set the texts
            TextView itemTextView = (TextView) itemView.findViewById(R.id.shop_comparison_item_description);
            // A row without its text view is still added, showing whatever text the layout gives
            // it.
            if (itemTextView != null) {
                itemTextView.setText(item.label);
            } else {
                Log.w(TAG, "showContent: Can't instantiate item textView");
            }

            // Left column checkmark
            if(item.leftChecked == false) {
                // INVISIBLE rather than GONE keeps the image's space, so the labels and the other
                // column stay aligned across rows.
                ImageView imageView = (ImageView) itemView.findViewById(R.id.shop_comparison_item_check_left);
                if (imageView != null) {
                    imageView.setVisibility(View.INVISIBLE);
                } else {
                    Log.w(TAG, "showContent: Can't instantiate image left");
                }
            }

            // Right column checkmark
            if(item.rightChecked == false) {
                ImageView imageView = (ImageView) itemView.findViewById(R.id.shop_comparison_item_check_right);
                if (imageView != null) {
                    imageView.setVisibility(View.INVISIBLE);
                } else {
                    Log.w(TAG, "showContent: Can't instantiate image right");
                }
            }

            // Add item to the layout
            linearLayout.addView(itemView);
        }
    }

    /**
     * Inner, not static, so instances need an enclosing fragment; createItems supplies it
     * implicitly.
     */
    public class ComparisonItem {
        String label;
        boolean leftChecked;
        boolean rightChecked;

        public ComparisonItem(int id, boolean left, boolean right) {
            // The label is resolved once through ProductStrings, so each row holds resolved text
            // rather than the resource id.
            label = ProductStrings.getInstance().getString(id);
            leftChecked = left;
            rightChecked = right;
        }
    }
}
